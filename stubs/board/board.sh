#!/bin/bash
# Stand-in for the MPU board (a device): a busybox root folder with remoteproc0, a Linux shell on the serial
# console BOARD_TTY (default /dev/ttyACM0), its usb0 address BOARD_ADDR (default 127.0.0.2) and, when the
# sshd classpath is given (argument or BOARD_SSH_CP), the SSH server on that address, port 22. With BOARD_UBOOT
# set, the console starts at the boot loader's prompt, which boots Linux on "reset".
# Usage (as root): board.sh start [sshd-classpath] | board.sh stop   ("stop" unplugs the board)
ROOT=${BOARD_ROOT:-/tmp/mpu-board/root}
ADDR=${BOARD_ADDR:-127.0.0.2}
TTY=${BOARD_TTY:-/dev/ttyACM0}
CP=${2:-$BOARD_SSH_CP}
RUN=$(dirname "$ROOT")
RP=$ROOT/sys/class/remoteproc/remoteproc0
HERE=$(cd "$(dirname "$0")" && pwd)

stop() {
	for f in "$RUN"/board-*.pid; do
		[ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null
		rm -f "$f"
	done
	[ -L "$TTY" ] && rm -f "$TTY"
	# Until the SSH port is free again (5 s at most): a server started next could not bind it before.
	for i in $(seq 50); do (exec 3<> "/dev/tcp/$ADDR/22") 2>/dev/null || break; sleep 0.1; done
}

# The kernel's part: a written "start" boots the named firmware of /lib/firmware, "stop" halts it.
remoteproc() {
	while sleep 0.1; do
		read -r s < "$RP/state"
		case $s in
		start) n=offline; [ -f "$ROOT/lib/firmware/$(cat "$RP/firmware")" ] && n=running ;;
		stop) n=offline ;;
		*) continue ;;
		esac
		# Not over a state written meanwhile (a "stop" at once followed by a "start")
		read -r t < "$RP/state"
		[ "$t" = "$s" ] && echo $n > "$RP/state"
	done
}

build() {
	mkdir -p "$ROOT"/{bin,dev,etc,tmp,home/root,lib/firmware} "$RP"
	[ -x "$ROOT/bin/busybox" ] || { cp "$(command -v busybox)" "$ROOT/bin/busybox" && chroot "$ROOT" /bin/busybox --install -s /bin; }
	[ -e "$ROOT/dev/null" ] || mknod -m 666 "$ROOT/dev/null" c 1 3 2>/dev/null || true
	echo offline > "$RP/state"
	: > "$RP/firmware"
	# The applets are links to /bin/busybox: remove them before writing (a write would follow the link).
	rm -f "$ROOT/bin/bash" "$ROOT/bin/ifconfig"
	printf '#!/bin/sh\nexec /bin/sh "$@"\n' > "$ROOT/bin/bash"
	cat > "$ROOT/bin/ifconfig" <<-EOF
	#!/bin/sh
	cat <<END
	lo        Link encap:Local Loopback
	          inet addr:127.0.0.1  Mask:255.0.0.0
	          UP LOOPBACK RUNNING  MTU:65536  Metric:1

	usb0      Link encap:Ethernet  HWaddr 8A:4E:27:0C:12:5B
	          inet addr:$ADDR  Bcast:${ADDR%.*}.255  Mask:255.255.255.0
	          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1

	END
	EOF
	cat > "$ROOT/bin/uboot" <<-'EOF'
	#!/bin/sh
	while printf 'STM32MP> ' && read -r c; do
		case $c in
		reset*) echo 'resetting ...'; exec /bin/sh -i ;;
		?*) echo "Unknown command '${c%% *}' - try 'help'" ;;
		esac
	done
	EOF
	chmod 755 "$ROOT/bin/bash" "$ROOT/bin/ifconfig" "$ROOT/bin/uboot"
	echo 'root:x:0:0:root:/home/root:/bin/sh' > "$ROOT/etc/passwd"
	echo 'root:x:0:' > "$ROOT/etc/group"
	printf '%s\n' "PS1='root@mpu-board:\\w# '" 'cd' > "$ROOT/etc/profile"
}

start() {
	stop
	mkdir -p "$RUN"
	build || exit 1
	BOOT="/bin/sh -i"
	[ -n "$BOARD_UBOOT" ] && BOOT=/bin/uboot
	remoteproc > /dev/null 2>&1 &
	echo $! > "$RUN/board-remoteproc.pid"
	env -i PATH=/bin:/sbin:/usr/bin:/usr/sbin HOME=/home/root ENV=/etc/profile TERM=vt100 \
		socat PTY,link="$TTY",rawer EXEC:"chroot $ROOT $BOOT",pty,setsid,ctty,stderr > "$RUN/console.log" 2>&1 &
	echo $! > "$RUN/board-console.pid"
	if [ -n "$CP" ]; then
		"${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$CP" "$HERE/BoardSshServer.java" "$ADDR" 22 "$ROOT" > "$RUN/ssh.log" 2>&1 &
		echo $! > "$RUN/board-ssh.pid"
	fi
	for i in $(seq 300); do
		[ -e "$TTY" ] && { [ -z "$CP" ] || (exec 3<> "/dev/tcp/$ADDR/22") 2>/dev/null; } && return 0
		sleep 0.1
	done
	echo "board did not come up (see $RUN/*.log)" >&2
	return 1
}

case $1 in
start) start ;;
stop) stop ;;
*) echo "usage: $0 start [sshd-classpath] | stop" >&2; exit 2 ;;
esac
