#!/usr/bin/env bash
# Builds the native engine stand-in: libezwatch.so from ezwatch.c, and an empty placeholder for
# each other library that NativeAPI loads. Usage: build.sh OUT_DIR JAVA_HOME
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jdk=$2
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libezwatch.so" "$here/ezwatch.c" -lpthread
for name in MediaVEncode MediaPostProc MediaVDecode MediaMuxer MediaExtractor MediaACodec MediaAssistant \
        FormatConversion jnidispatch SystemTransform NPQos BavClient PlayCtrl hpr opensslwrap; do
    gcc -shared -o "$out/lib$name.so" -x c /dev/null
done
