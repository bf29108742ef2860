// Functions that the field inputs and displays of mellevex.types call.
var registeredInputs = {};
function registerInput(name, type) { registeredInputs[name] = type; }
function setDTFocused(form, el, name, focused) { el.focused = focused; }
function setDTAltered(name) { registeredInputs[name + "_altered"] = true; }
function IMpopup(url, title) { window.open(url, title, "width=600,height=400,scrollbars=yes,resizable=yes"); }
// The word and character counters of a text area (the layout macros' TEXTAREA).
function count(el, wc, cc) {
  var words = el.value.match(/\S+/g);
  if (wc) wc.value = words ? words.length : 0;
  if (cc) cc.value = el.value.length;
}
function doEditChange(el, wc, cc) { count(el, wc, cc); setDTAltered(el.name); }
function IMpopupHelp(url, title) { IMpopup(url, title); }
