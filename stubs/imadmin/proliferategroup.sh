#!/bin/sh
# Stand-in for the user administration's proliferategroup.sh: "proliferategroup.sh -g <id> [-d]" would hand
# the group (with -d: its deletion) on to the other devices; it records that for each neighbouring device
# of the target table in $LOG/proliferate.log.
. "$(dirname "$0")/common.sh"
[ "$1" = "-g" ] && [ -n "$2" ] || { echo "usage: proliferategroup.sh -g <id> [-d]" >&2; exit 2; }
record "group $2" ${3:+delete}
