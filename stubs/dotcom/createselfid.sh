#!/bin/sh
# Stand-in for the Dotcom component's createselfid.sh: gives this server an id.
# Writes SELF_SERVER_ID=<short host name> to $CONF/serverid.cfg; CONF is read from $HOME/etc/setenv.prp.
conf=$(sed -n 's/^CONF=//p' "$HOME/etc/setenv.prp")
echo "SELF_SERVER_ID=$(hostname -s 2>/dev/null || cat /etc/hostname)" > "$conf/serverid.cfg"
