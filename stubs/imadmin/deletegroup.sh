#!/bin/sh
# Stand-in for the user administration's deletegroup.sh: "deletegroup.sh -g <id>" deletes the group's
# row of GROUPSTBL and its folder USERS_DATA/#<id>; exit 0 when the group was deleted.
. "$(dirname "$0")/common.sh"
[ "$1" = "-g" ] && [ -n "$2" ] || { echo "usage: deletegroup.sh -g <id>" >&2; exit 2; }
delete_row "$(get GROUPSTBL)" "$2" "#$2"
