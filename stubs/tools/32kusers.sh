#!/usr/bin/env bash
# Stand-in for the user-folder tool: "create -u <id|#group>" makes the folder $USERS_DATA/<id> with its
# filters folder; "import -c -u <new> -d <folder>" makes the new user's folder beside <folder> (a folder
# of USERS_DATA) as a copy of it. USERS_DATA comes from the environment, else from $HOME/etc/setenv.prp,
# else from home/etc/setenv.prp (programs run from the repository root).
set -eu
cmd=$1; shift
user=""; dir=""
while getopts "cu:d:" o; do case $o in u) user=$OPTARG;; d) dir=$OPTARG;; *) ;; esac; done
: "${USERS_DATA:=$( (cat "$HOME/etc/setenv.prp" 2>/dev/null || cat home/etc/setenv.prp) | sed -n 's/^USERS_DATA=//p')}"
case $cmd in
  create) mkdir -p "$USERS_DATA/$user/filters" ;;
  import) cp -r "$dir" "$(dirname "$dir")/$user" ;;
  *) echo "unknown command $cmd" >&2; exit 1 ;;
esac
