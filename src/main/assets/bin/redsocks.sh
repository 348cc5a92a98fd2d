#!/system/bin/sh
# Starts and stops redsocks for the iptables routing mode; run as root from the app's files dir,
# where redsocks sits beside this script.
#   redsocks.sh start PORT   redsocks listens on 127.0.0.1:8394 (where the nat OUTPUT rules
#                            redirect TCP) and hands each connection to the SOCKS5 server on
#                            127.0.0.1:PORT
#   redsocks.sh stop         ends it
case "$0" in
    */*) dir=${0%/*} ;;
    *) dir=. ;;
esac
conf=$dir/redsocks.conf
pidfile=$dir/redsocks.pid

stop() {
    if [ -f "$pidfile" ]; then
        kill "$(cat "$pidfile")" 2>/dev/null
        rm -f "$pidfile"
    fi
}

case "$1" in
    start)
        case "$2" in
            ''|*[!0-9]*)
                echo "usage: $0 start PORT" >&2
                exit 1
                ;;
        esac
        # A redsocks left by an earlier run would hold port 8394
        stop
        cat > "$conf" <<CONF
base {
    log_debug = off;
    log_info = off;
    log = stderr;
    daemon = off;
    redirector = iptables;
}
redsocks {
    local_ip = 127.0.0.1;
    local_port = 8394;
    ip = 127.0.0.1;
    port = $2;
    type = socks5;
}
CONF
        # In the background without daemon mode, so that $! is redsocks itself
        "$dir/redsocks" -c "$conf" >/dev/null 2>&1 &
        echo $! > "$pidfile"
        ;;
    stop)
        stop
        ;;
    *)
        echo "usage: $0 start PORT | stop" >&2
        exit 1
        ;;
esac
