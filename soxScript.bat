#!/bin/sh
# The WAV conversion the jingle dialogs run as: soxScript.bat "<in>" "<out>" (found on the PATH; the
# quotes reach this script as part of the paths). Writes what the device takes: PCM, 1 channel, 16 bits, 16000 Hz.
sox "$(echo "$1" | tr -d '"')" -c 1 -b 16 -r 16000 "$(echo "$2" | tr -d '"')"
