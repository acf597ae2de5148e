#!/usr/bin/env bash
# Makes sample recordings for the Tablo stand-in (stubs/tablo/TabloStub.java) with ffmpeg:
# two episodes of "Garden Talk" (folders 101, 102) and the movie "The Long Test" (folder 201).
# Each is a test pattern with sound, with a few seconds of black and silence in the middle
# (a commercial break), as HLS segments in <folder>/segs/ plus <folder>/meta.json.
# Usage: stubs/tablo/make-sample-data.sh DATA_DIR [LENGTH_SECONDS]   (default length 40)
set -euo pipefail

if [[ $# -lt 1 || $# -gt 2 ]]; then
    echo "usage: $0 DATA_DIR [LENGTH_SECONDS]" >&2
    exit 2
fi
data_dir=$1
length=${2:-40}
black=4
if (( length < black + 2 )); then
    echo "length must be at least $((black + 2)) seconds" >&2
    exit 2
fi
first=$(( (length - black) / 2 ))
last=$(( length - first - black ))

# make_video DIR: writes DIR/segs/index.m3u8 and DIR/segs/00000.ts, 00001.ts, ...
make_video() {
    local dir=$1
    rm -rf "$dir/segs"
    mkdir -p "$dir/segs"
    local size=320x180 rate=25
    ffmpeg -loglevel error -y -filter_complex "
        testsrc2=size=$size:rate=$rate:duration=$first[v1];
        sine=frequency=440:sample_rate=48000:duration=$first[a1];
        color=c=black:size=$size:rate=$rate:duration=$black[v2];
        aevalsrc=0:sample_rate=48000:duration=$black[a2];
        testsrc2=size=$size:rate=$rate:duration=$last[v3];
        sine=frequency=660:sample_rate=48000:duration=$last[a3];
        [v1][a1][v2][a2][v3][a3]concat=n=3:v=1:a=1[v][a]" \
        -map '[v]' -map '[a]' \
        -c:v libx264 -preset ultrafast -pix_fmt yuv420p -g 25 -keyint_min 25 -sc_threshold 0 \
        -c:a aac -b:a 64k \
        -f hls -hls_time 4 -hls_list_size 0 -hls_playlist_type vod \
        -hls_segment_filename "$dir/segs/%05d.ts" "$dir/segs/index.m3u8"
}

segs_size() {
    cat "$1"/segs/*.ts | wc -c
}

# video_details DIR: the "video_details" JSON object
video_details() {
    echo "{\"state\": \"finished\", \"duration\": $length, \"size\": $(segs_size "$1"), \"width\": 320, \"height\": 180}"
}

# airing_details DATETIME SHOW_TITLE
airing_details() {
    echo "{\"datetime\": \"$1\", \"duration\": $length, \"show_title\": \"$2\", \"channel\": {\"channel\": {\"call_sign\": \"KSTB\", \"major\": 5, \"minor\": 1}}}"
}

# episode ID DATETIME NUMBER TITLE DESCRIPTION
episode() {
    local dir=$data_dir/$1
    make_video "$dir"
    cat > "$dir/meta.json" <<JSON
{"object_id": $1, "path": "/recordings/series/episodes/$1", "airing_details": $(airing_details "$2" "Garden Talk"), "episode": {"title": "$4", "description": "$5", "number": $3, "season_number": 1, "orig_air_date": "2019-05-04"}, "video_details": $(video_details "$dir")}
JSON
}

# movie ID DATETIME TITLE YEAR DESCRIPTION
movie() {
    local dir=$data_dir/$1
    make_video "$dir"
    cat > "$dir/meta.json" <<JSON
{"object_id": $1, "path": "/recordings/movies/airings/$1", "airing_details": $(airing_details "$2" "$3"), "movie_airing": {"release_year": $4, "description": "$5"}, "video_details": $(video_details "$dir")}
JSON
}

mkdir -p "$data_dir"
episode 101 "2026-11-02T01:00Z" 1 "Seeds" "Planting seeds."
episode 102 "2026-11-09T01:00Z" 2 "Tomatoes" "Growing tomatoes."
movie 201 "2026-11-05T02:00Z" "The Long Test" 1999 "A long test."
echo "Made sample recordings 101, 102, 201 ($length s each) in $data_dir"
