#!/usr/bin/env bash
# Stand-in for the user-folder tool: "create -u <id|#group>" makes the folder $USERS_DATA/<id>;
# "import -c -u <new> -d <folder>" makes the new user's folder as a copy of <folder>.
# USERS_DATA is read from home/etc/setenv.prp (it runs from the repository root) when it is not in the environment.
set -eu
cmd=$1; shift
user=""; dir=""
while getopts "cu:d:" o; do case $o in u) user=$OPTARG;; d) dir=$OPTARG;; *) ;; esac; done
: "${USERS_DATA:=$(sed -n 's/^USERS_DATA=//p' home/etc/setenv.prp 2>/dev/null)}"
case $cmd in
  create) mkdir -p "$USERS_DATA/$user" ;;
  import) mkdir -p "$USERS_DATA"; cp -r "$dir" "$USERS_DATA/$user" ;;
  *) echo "unknown command $cmd" >&2; exit 1 ;;
esac
