// Functions that the field inputs and displays of mellevex.types call.
var registeredInputs = {};
function registerInput(name, type) { registeredInputs[name] = type; }
function setDTFocused(form, el, name, focused) { el.focused = focused; }
function setDTAltered(name) { registeredInputs[name + "_altered"] = true; }
function IMpopup(url, title) { window.open(url, title, "width=600,height=400,scrollbars=yes,resizable=yes"); }
function IMpopupHelp(url, title) { IMpopup(url, title); }
