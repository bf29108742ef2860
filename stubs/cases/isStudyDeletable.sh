#!/bin/sh
# Stand-in for the cases component's isStudyDeletable.sh (CASES_HOME): may the study be deleted here?
# isStudyDeletable.sh [-f] -s <study UID>. A study whose store state ($STORESTATE_VAR/*/<uid>/
# storestate.rec) has StageState=ArchiveFwd still waits to be forwarded to the archive and may not be
# deleted; any other study may. Without -f: exit 0 deletable, 1 waiting for the archive forward,
# 2 bad arguments. With -f it prints ArchiveFwd, Directory (deletable, its DATA folder exists) or
# None (deletable, no DATA folder here) and exits 0. Settings come from $HOME/etc/setenv.prp.
get() { sed -n "s/^$1=//p" "$HOME/etc/setenv.prp" | tail -1; }
detailed=; study=
while [ $# -gt 0 ]; do
  case "$1" in
    -f) detailed=1 ;;
    -s) shift; study=$1 ;;
    *) exit 2 ;;
  esac
  shift
done
[ -n "$study" ] || exit 2
if cat "$(get STORESTATE_VAR)"/*/"$study"/storestate.rec 2>/dev/null | grep -qx 'StageState=ArchiveFwd'; then
  [ -n "$detailed" ] && { printf ArchiveFwd; exit 0; }
  exit 1
fi
[ -z "$detailed" ] && exit 0
if [ -d "$(get REPOSITORY_DATA)/$study" ]; then printf Directory; else printf None; fi
exit 0
