#!/bin/sh
# Builds the librelay_runtime.so stand-in (see relay_runtime.c) into the directory given as $1.
set -e
out="${1:?usage: build.sh <out-dir>}"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/librelay_runtime.so" "$(dirname "$0")/relay_runtime.c" -lpthread
