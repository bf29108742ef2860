#!/bin/sh
# Stand-in for the DICOM component's study query (C-FIND) of a Q/R device or archive server (DICOM_HOME):
# findstudies.sh <device> <patient ID> prints the studies of the patient that the device holds, one
# a line: <study UID> TAB <date yyyyMMdd> TAB <modalities> TAB <description> TAB <images>.
# The stand-in device keeps its studies as rec files $DICOM_VAR/pacs/<device>/<study UID>.rec
# (PID, DATE, MODY, DSCR, NIMG). Exit 2 on bad arguments. Settings come from $HOME/etc/setenv.prp.
[ $# -eq 2 ] || exit 2
get() { sed -n "s/^$1=//p" "$2" | tail -1; }
dir="$(get DICOM_VAR "$HOME/etc/setenv.prp")/pacs/$1"
[ -d "$dir" ] || exit 0
for f in "$dir"/*.rec; do
  [ -f "$f" ] || continue
  [ "$(get PID "$f")" = "$2" ] || continue
  printf '%s\t%s\t%s\t%s\t%s\n' "$(basename "$f" .rec)" "$(get DATE "$f")" "$(get MODY "$f")" "$(get DSCR "$f")" "$(get NIMG "$f")"
done
