#!/bin/sh
# Stand-in for the user administration's deleteuser.sh: "deleteuser.sh -u <id>" deletes the user's row
# of ACCESSTBL and its folder USERS_DATA/<id>; exit 0 when the user was deleted.
. "$(dirname "$0")/common.sh"
[ "$1" = "-u" ] && [ -n "$2" ] || { echo "usage: deleteuser.sh -u <id>" >&2; exit 2; }
delete_row "$(get ACCESSTBL)" "$2" "$2"
