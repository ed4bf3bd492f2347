#!/bin/bash
# Stand-in media maker (run by hand, not by start.sh): builds the tiny media the origin and
# SomaFM stand-ins serve (H.264/AAC MP4 and MKV clips, MP3 tones, PNG posters, a dummy APK)
# with Debian's ffmpeg (apt-get install ffmpeg) and zip. The results are committed in data/.
set -euo pipefail
cd "$(dirname "$0")/data"
FF="ffmpeg -hide_banner -loglevel error -y"
clip() { # out lavfi-video tone-hz
  $FF -f lavfi -i "$2=s=160x90:r=12:d=2" -f lavfi -i "sine=f=$3:d=2" -map_metadata -1 \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 40 -g 24 -c:a aac -ac 1 -ar 22050 -b:a 16k \
    -fflags +bitexact -flags:v +bitexact -flags:a +bitexact $([[ $1 == *.mp4 ]] && echo -movflags +faststart) "$1"
}
tone() { # out hz seconds
  $FF -f lavfi -i "sine=f=$2:d=$3" -map_metadata -1 -c:a libmp3lame -ac 1 -ar 22050 -b:a 32k -fflags +bitexact "$1"
}
poster() { $FF -f lavfi -i "color=c=$2:s=120x180" -frames:v 1 "$1"; }
s=site
clip $s/metropolis-restored/metropolis.mkv testsrc 220
clip $s/metropolis-restored/metropolis.1080p.mp4 testsrc2 330
clip $s/metropolis-restored/metropolis.720p.mp4 smptebars 440
clip $s/nosferatu-lean/nosferatu.720p.mp4 rgbtestsrc 550
clip $s/general-tightened/general.1080p.mp4 smptehdbars 660
poster $s/metropolis-restored/poster.png 0x6a4c93
poster $s/nosferatu-lean/poster.png 0x1f4e5a
poster $s/general-tightened/poster.png 0x8c5a2b
poster $s/caligari-redux/poster.png 0x5a1f2e
tone $s/hooks/client/lobby/tracks/public-domain-1.mp3 392 3
tone $s/hooks/client/lobby/tracks/public-domain-2.mp3 494 3
tone $s/hooks/client/lobby/tracks/winter-1.mp3 523 3
tone somafm/stream.mp3 330 4
(cd $s/app && rm -f flashback.apk && echo "Flashback stand-in APK (not installable)" > AndroidManifest.txt \
  && zip -qX flashback.apk AndroidManifest.txt && rm AndroidManifest.txt)
