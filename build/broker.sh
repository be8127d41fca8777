#!/usr/bin/env bash
# Installs what a new machine lacks (aapt, framework-res, mosquitto) and starts the MQTT broker
# (the real mosquitto) on 127.0.0.1:1883 unless one already listens there.
set -e
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mosquitto >/dev/null || [ -x /usr/sbin/mosquitto ] || need+=(mosquitto)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    conf=$(mktemp /tmp/mosquitto.XXXX.conf)
    printf 'listener 1883 127.0.0.1\nallow_anonymous true\npersistence false\n' > "$conf"
    "$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c "$conf" -d
    for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break; sleep 0.1; done
fi
