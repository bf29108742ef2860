#!/bin/sh
# Stand-in for the Dotcom component's proliferate.sh: "proliferate.sh -f <file>" hands a config file
# on to the other devices. Copying over the network comes with the device-call layer (part 10); here
# the request is recorded in $LOG/proliferate.log.
log=$(sed -n 's/^LOG=//p' "$HOME/etc/setenv.prp")
[ "$1" = "-f" ] && [ -f "$2" ] || { echo "usage: proliferate.sh -f <file>" >&2; exit 2; }
echo "$(date '+%F %T') -f $2" >> "$log/proliferate.log"
