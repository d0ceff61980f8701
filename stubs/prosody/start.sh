#!/bin/bash
# Starts the chat server for runs and tests: Debian's prosody on loopback port 5222 with
# prosody.cfg.lua beside this script, its data, pidfile and log in ${TMPDIR:-/tmp}/kittyninja-prosody,
# unless something already answers on port 5222. Then registers the test accounts
# player1/secret1 and player2/secret2 @localhost (again without harm).
set -e
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
export PROSODY_RUN="${TMPDIR:-/tmp}/kittyninja-prosody"
mkdir -p "$PROSODY_RUN"

listening() {
	(exec 3<>/dev/tcp/localhost/5222) 2>/dev/null
}

if ! listening; then
	nohup prosody -F --config "$cfg" >>"$PROSODY_RUN/prosody.out" 2>&1 &
	for _ in $(seq 100); do
		listening && break
		sleep 0.2
	done
	listening || { echo "prosody did not start; see $PROSODY_RUN" >&2; exit 1; }
fi

prosodyctl --config "$cfg" register player1 localhost secret1
prosodyctl --config "$cfg" register player2 localhost secret2
echo "chat server on localhost:5222 (accounts player1/secret1, player2/secret2)"
