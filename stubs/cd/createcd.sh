#!/bin/sh
# Stand-in for the CD component's createcd.sh ($HOME/component/cd/createcd.sh, a link to this file):
# builds the media image of a media session and hands it to the burner.
# createcd.sh -d <session dir> [-v [-p <product type>]] -t <media type> -c <compression> -u <user>
#             [-U <profile user>] -i <media id> -m <secret>
# The image holds info.txt and studies/<uid>/... of the session folder. Its kind is the session's
# Extension (sessionparams): zip (card and USB media) is made with zip; iso with xorriso,
# genisoimage or mkisofs (one must be installed, e.g. apt-get install xorriso).
# The image is <session dir>/media.<Extension>. The burner is a device: for an iso, this stand-in
# "burns" it by copying it to <session dir>/../burner/<media id>.iso. No DICOMDIR and no viewer are
# written (-v, -p are only reported).
while getopts d:vp:t:c:u:U:i:m: o; do
  case $o in
    d) dir=$OPTARG ;; v) viewer=yes ;; p) prod=$OPTARG ;; t) type=$OPTARG ;; c) comp=$OPTARG ;;
    u) user=$OPTARG ;; U) puser=$OPTARG ;; i) id=$OPTARG ;; m) ;; *) exit 2 ;;
  esac
done
[ -d "$dir/studies" ] && [ -n "$type" ] && [ -n "$id" ] || { echo "usage: createcd.sh -d <session dir> -t <type> -i <id> ..." >&2; exit 2; }
ext=$(sed -n 's/^Extension=//p' "$dir/sessionparams")
[ -n "$ext" ] || ext=iso
echo "Media $id ($type, $comp) for $user${puser:+ (profile $puser)}${viewer:+, viewer $prod not part of this setup}"
cd "$dir" || exit 1
img=media.$ext
rm -f "$img"
if [ "$ext" = zip ]; then
  zip -qr "$img" info.txt studies || exit 1
else
  if command -v xorriso >/dev/null; then
    xorriso -as mkisofs -quiet -J -R -V "$id" -o "$img" info.txt studies || exit 1
  elif command -v genisoimage >/dev/null || command -v mkisofs >/dev/null; then
    $(command -v genisoimage || command -v mkisofs) -quiet -J -R -V "$id" -o "$img" info.txt studies || exit 1
  else
    echo "No ISO maker installed (xorriso, genisoimage or mkisofs)"; exit 1
  fi
  mkdir -p ../burner && cp "$img" "../burner/$id.iso" || exit 1
  echo "Burned to ../burner/$id.iso"
fi
echo "Image $dir/$img ($(wc -c < "$img") bytes)"
