#!/usr/bin/env bash
# Rebuilds the small sample catalogue of the API stand-in (catalogue/) with sox and lame
# (apt-get install -y sox lame). Per clip: <uid>.wav (original), <uid>.csv (category,
# subcategory, description), <uid>.mp3 (fast preview), <uid>.hq.mp3 (high-quality preview) and,
# for stereo clips, <uid>.ch<N>.mp3 (fast preview of channel N). A subfolder is a library.
# A uid (file base name) has at most 10 characters: the program keeps it in cached_media.uid VARCHAR(10).
set -euo pipefail
cd "$(dirname "$0")/catalogue"

clip() { # library uid category subcategory description "format options" sox effects...
    local lib=$1 uid=$2 cat=$3 sub=$4 desc=$5 fmt=$6; shift 6
    mkdir -p "$lib"
    sox -n $fmt -t wavpcm "$lib/$uid.wav" "$@"   # plain PCM header: Java Sound with mp3spi misreads WAVE_FORMAT_EXTENSIBLE
    printf 'category,subcategory,description\n%s,%s,"%s"\n' "$cat" "$sub" "$desc" >"$lib/$uid.csv"
    sox "$lib/$uid.wav" -t wav -b 16 - | lame --quiet -b 32 - "$lib/$uid.mp3"
    sox "$lib/$uid.wav" -t wav -b 16 - | lame --quiet -b 192 - "$lib/$uid.hq.mp3"
    if [ "$(soxi -c "$lib/$uid.wav")" -gt 1 ]; then
        for c in $(seq "$(soxi -c "$lib/$uid.wav")"); do
            sox "$lib/$uid.wav" -t wav -b 16 - remix "$c" | lame --quiet -b 32 - "$lib/$uid.ch$c.mp3"
        done
    fi
}

rm -rf -- */
clip "Nature Sounds" rain-light Weather Rain "Light rain on leaves, steady drizzle" "-r 48000 -b 24 -c 2" \
    synth 1 pinknoise vol 0.3 fade 0.1 1 0.2
clip "Nature Sounds" thunder Weather Thunder "Distant thunder rumble, low and long" "-r 44100 -b 16 -c 1" \
    synth 1.5 brownnoise vol 0.6 fade q 0.3 1.5 0.9
clip "Nature Sounds" wind-gust Weather Wind "Wind gust through the trees" "-r 44100 -b 16 -c 2" \
    synth 1.5 pinknoise tremolo 1.5 90 vol 0.4 fade 0.4 1.5 0.6
clip "Nature Sounds" birds-dawn Animals Birds "Small birds chirping at dawn" "-r 48000 -b 16 -c 1" \
    synth 1 sine 2500-4200 tremolo 9 100 vol 0.4
clip "Urban Foley" door-knock Foley "" "Knock on a wooden door, three times" "-r 44100 -b 16 -c 1" \
    synth 1 sine 180 tremolo 3 100 vol 0.7 fade 0 1 0.2
clip "Urban Foley" car-horn Vehicles Cars "Car horn, short double beep" "-r 48000 -b 24 -c 2" \
    synth 1 square 400 square 500 tremolo 2 100 vol 0.3
clip "Urban Foley" dog-bark Animals Dogs "Big dog barking twice" "-r 22050 -b 16 -c 1" \
    synth 1 sawtooth 300-150 tremolo 2 100 vol 0.5
clip "Urban Foley" test-tone "" "" "Test tone: 1 kHz left, 440 Hz right" "-r 44100 -b 16 -c 2" \
    synth 1 sine 1000 sine 440 vol 0.5
