#!/bin/sh
# Stand-in for the cases component's printrepTask.sh (CASES_HOME): prints a study's report as PDF.
# printrepTask.sh -d <pdf> -u <user> <study UID>. Writes a one-page PDF naming the study and the user.
while getopts d:u: o; do
  case $o in d) out=$OPTARG ;; u) user=$OPTARG ;; *) exit 2 ;; esac
done
shift $((OPTIND - 1))
[ -n "$out" ] && [ -n "$1" ] || { echo "usage: printrepTask.sh -d <pdf> -u <user> <study UID>" >&2; exit 2; }
text="Report of study $1 (printed for $user)"
stream="BT /F1 12 Tf 50 780 Td ($text) Tj ET"
{
  printf '%%PDF-1.4\n'
  printf '1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n'
  printf '2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n'
  printf '3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >> endobj\n'
  printf '4 0 obj << /Length %d >> stream\n%s\nendstream endobj\n' ${#stream} "$stream"
  printf '5 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj\n'
  printf 'trailer << /Root 1 0 R /Size 6 >>\n%%%%EOF\n'
} > "$out"
