#!/usr/bin/env bash
# Sets up the SoftHSM2 token the tests and the README example run against.
# Usage: softhsm-token.sh DIR
# Installs Debian's softhsm2 when it is missing, writes DIR/softhsm2.conf with its token folder in
# DIR/tokens, initialises one fresh token and writes DIR/token.properties (module, slot ID, PINs).
set -euo pipefail
dir=${1:?usage: softhsm-token.sh DIR}
module=/usr/lib/softhsm/libsofthsm2.so
label=SecurityTest
user_pin=1234
so_pin=12345678

if ! command -v softhsm2-util >/dev/null || [ ! -f "$module" ]; then
  apt-get update -qq && apt-get install -y -qq softhsm2 >/dev/null
fi

rm -rf "$dir"
mkdir -p "$dir/tokens"
dir=$(cd "$dir" && pwd)
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
# SoftHSM2 on OpenSSL 3 offers DES only with OpenSSL's legacy provider loaded (OPENSSL_CONF).
printf 'openssl_conf = init\n[init]\nproviders = prov\n[prov]\ndefault = on\nlegacy = on\n[on]\nactivate = 1\n' > "$dir/openssl.cnf"

softhsm2-util --init-token --free --label "$label" --pin "$user_pin" --so-pin "$so_pin" >/dev/null
# SoftHSM2 gives the new token a new slot number; the slot that holds our label is the one.
slot=$(softhsm2-util --show-slots | awk -v l="$label" '
  /^Slot [0-9]+/ { s = $2 }
  $1 == "Label:" && $2 == l { print s; exit }')

cat > "$dir/token.properties" <<PROPS
pkcs11.module=$module
pkcs11.slot=$slot
pkcs11.userPin=$user_pin
pkcs11.soPin=$so_pin
pkcs11.tokenLabel=$label
PROPS
echo "SoftHSM2 token '$label' in slot $slot (SOFTHSM2_CONF=$SOFTHSM2_CONF)"
