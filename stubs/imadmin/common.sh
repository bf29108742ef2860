# Shared part of the user administration stand-ins in this folder (IMADMIN_HOME), sourced by them.
# Their environment is only HOME; the settings come from $HOME/etc/setenv.prp, overridden by $CONF/ldap.cfg.
get() { cat "$HOME/etc/setenv.prp" "$conf/ldap.cfg" 2>/dev/null | sed -n "s/^$1=//p" | tail -1; }
conf=$(get CONF)
# runs SQL on the database of the settings
sql() {
  url=$(get DB_URL); url=${url#jdbc:mysql://}; hostport=${url%%/*}; db=${url#*/}; db=${db%%\?*}
  MYSQL_PWD=$(get DB_PASSWORD) mysql -N -B -h "${hostport%:*}" -P "${hostport##*:}" -u "$(get DB_USER)" "$db" -e "$1"
}
# the argument as an SQL string
quote() { printf "'%s'" "$(printf %s "$1" | sed "s/[\\\\']/\\\\&/g")"; }
# deletes the row of table $1 with ID $2 and the folder USERS_DATA/$3; fails when there was no row
delete_row() {
  [ "$(sql "delete from $1 where ID=$(quote "$2"); select row_count()")" = 1 ] || { echo "no $2 in $1" >&2; exit 1; }
  rm -rf "$(get USERS_DATA)/$3"
}
# records the change ($*) for each neighbouring device (rows of type P and C of TARGETTBL) in $LOG/proliferate.log
record() {
  sql "select ID, HOST from $(get TARGETTBL) where TYPE in ('P','C') and ID is not null" |
  while read -r id host; do echo "$(date '+%F %T') $* -> $id ($host)" >> "$(get LOG)/proliferate.log"; done
}
