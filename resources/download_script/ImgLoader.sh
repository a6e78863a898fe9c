#!/bin/sh
# ImgLoader.sh SERIAL NAME: over SERIAL, starts /lib/firmware/NAME on the Cortex-M with remoteproc.
exec sh "$(dirname "$0")/ImgLoaderScript.sh" "$1" / "$2"
