-- Stand-in for the game's chat server: Debian's prosody on loopback, plain c2s on port 5222,
-- with offline storage. stubs/prosody/start.sh runs it with PROSODY_RUN set to its run folder.
run_as_root = true
certificates = ENV_PROSODY_RUN
pidfile = ENV_PROSODY_RUN .. "/prosody.pid"
data_path = ENV_PROSODY_RUN
log = { info = ENV_PROSODY_RUN .. "/prosody.log" }
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "localhost"
