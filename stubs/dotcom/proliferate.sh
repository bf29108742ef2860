#!/bin/sh
# Stand-in for the Dotcom component's proliferate.sh: "proliferate.sh -f <file>" hands a config file
# on to the neighbouring devices, the rows of type P and C of the target table (TARGETTBL): it posts
# the file to <PROTOCOL>://<HOST>/dotcom/receiveFile.jsp, which keeps it in that device's CONF (a file
# below USERS_DATA, such as a viewer profile, in the same place below that device's USERS_DATA) and
# hands it on while it is new there. Each request, and each device not reached, is recorded in
# $LOG/proliferate.log. Its environment is only HOME; the settings come from $HOME/etc/setenv.prp,
# overridden by $CONF/ldap.cfg.
get() { cat "$HOME/etc/setenv.prp" "$conf/ldap.cfg" 2>/dev/null | sed -n "s/^$1=//p" | tail -1; }
conf=$(get CONF)
log=$(get LOG)
[ "$1" = "-f" ] && [ -f "$2" ] || { echo "usage: proliferate.sh -f <file>" >&2; exit 2; }
echo "$(date '+%F %T') -f $2" >> "$log/proliferate.log"
url=$(get DB_URL); url=${url#jdbc:mysql://}
query="name=$(basename "$2")"
users=$(realpath -m "$(get USERS_DATA)"); file=$(realpath -m "$2")
case "$file" in "$users"/*) query="dir=USERS_DATA&name=$(echo "${file#$users/}" | sed 's/%/%25/g; s/#/%23/g; s/ /%20/g; s/&/%26/g')" ;; esac
hostport=${url%%/*}; db=${url#*/}; db=${db%%\?*}
MYSQL_PWD=$(get DB_PASSWORD) mysql -N -B -h "${hostport%:*}" -P "${hostport##*:}" -u "$(get DB_USER)" "$db" -e "
  select PROTOCOL, HOST, ID from $(get TARGETTBL) where TYPE in ('P','C') and ID is not null" |
while read -r protocol host id; do
  curl -sSf -o /dev/null -H "Content-Type: application/octet-stream" --data-binary @"$2" "$protocol://$host/dotcom/receiveFile.jsp?$query" 2>/dev/null ||
    echo "$(date '+%F %T') $2 not handed on to $id ($host)" >> "$log/proliferate.log"
done
exit 0
