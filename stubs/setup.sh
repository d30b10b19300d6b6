#!/bin/sh
# Installs what the build and face detection need: aapt, the framework resources it links
# against, and OpenCV's face cascade, placed where PickPictureActivity.CASCADE_PATH reads it.
set -e
apt-get update
apt-get install -y aapt android-framework-res opencv-data
mkdir -p /data/data/com.ps.fattybooth4/lib
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml /data/data/com.ps.fattybooth4/lib/libhaar.so
