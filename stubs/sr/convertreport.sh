#!/bin/sh
# Stand-in for the SR component's convertreport.sh (SR_HOME): turns a study's legacy reports into
# DICOM SR objects. convertreport.sh -S <study UID>. This setup keeps its reports as SR objects
# already, so there is nothing to convert.
[ "$1" = "-S" ] && [ -n "$2" ] || { echo "usage: convertreport.sh -S <study UID>" >&2; exit 2; }
exit 0
