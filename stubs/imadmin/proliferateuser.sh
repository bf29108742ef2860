#!/bin/sh
# Stand-in for the user administration's proliferateuser.sh: "proliferateuser.sh -u <id> [-d]" would hand
# the user (with -d: its deletion) on to the other devices; it records that for each neighbouring device
# of the target table in $LOG/proliferate.log.
. "$(dirname "$0")/common.sh"
[ "$1" = "-u" ] && [ -n "$2" ] || { echo "usage: proliferateuser.sh -u <id> [-d]" >&2; exit 2; }
record "user $2" ${3:+delete}
