#!/usr/bin/env bash
# The hosts setting: points every outside host that the app names at this machine, so that no run
# or test leaves it. Adds /etc/hosts entries (once) and 203.0.113.10 as a loopback address.
# Needs root. Run: bash stubs/hosts.sh
set -euo pipefail
hosts="fileserver.example updates.example docs.example
springcloud.service-host.example avws.service-host.example minio.service-host.example
cfdt2.weather-host.example haitu.service-host.example layer.layer-host.example
appdown.service-host.example android.bugly.qq.com getui.com gepush.com getui.net"
for h in $hosts; do
  grep -qE "^127\.0\.0\.1[[:space:]]+$h\$" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done
ip addr show dev lo | grep -q ' 203\.0\.113\.10/' || ip addr add 203.0.113.10/32 dev lo
