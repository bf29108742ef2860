#!/bin/sh
# Stand-in for the cases component's compactblobs.sh (CASES_HOME): prints, one a line, the names of
# the database blobs (table Herpablob) that hold bytes no entry of Herpaentry uses any more; with
# blob names as arguments, only those among them. Its environment is only HOME; the database comes
# from DB_URL, DB_USER and DB_PASSWORD in $HOME/etc/setenv.prp, overridden by $CONF/ldap.cfg. A failing
# query ends it with the exit status of mysql.
get() { cat "$HOME/etc/setenv.prp" "$conf/ldap.cfg" 2>/dev/null | sed -n "s/^$1=//p" | tail -1; }
conf=$(get CONF)
url=$(get DB_URL); url=${url#jdbc:mysql://}
hostport=${url%%/*}; db=${url#*/}; db=${db%%\?*}
names=$(MYSQL_PWD=$(get DB_PASSWORD) mysql -N -B -h "${hostport%:*}" -P "${hostport##*:}" -u "$(get DB_USER)" "$db" -e "
  select NAME from Herpablob b
  where length(DATA) > (select coalesce(sum(LEN), 0) from Herpaentry e where e.NAME=b.NAME) order by NAME") || exit
[ -z "$names" ] || printf '%s\n' "$names" |
while read -r name; do
  [ $# -eq 0 ] && echo "$name"
  for a; do [ "$a" = "$name" ] && echo "$name"; done
done
exit 0
