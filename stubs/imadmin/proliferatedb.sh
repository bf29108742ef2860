#!/bin/sh
# Stand-in for the user administration's proliferatedb.sh: "proliferatedb.sh -t <table> -i <column>
# -v <value> [-d]" would hand the row (with -d: its deletion) on to the other devices; it records that
# for each neighbouring device of the target table in $LOG/proliferate.log.
. "$(dirname "$0")/common.sh"
[ "$1" = "-t" ] && [ "$3" = "-i" ] && [ "$5" = "-v" ] || { echo "usage: proliferatedb.sh -t <table> -i <column> -v <value> [-d]" >&2; exit 2; }
record "row $2 $4=$6" ${7:+delete}
