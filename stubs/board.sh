#!/bin/bash
# Stand-in for the board: Linux on the Cortex-A core at 10.70.0.2 (network namespace "board", host side
# 10.70.0.1), root with an empty password over ssh/sftp, remoteproc sysfs emulated, and a
# serial console at /dev/ttyBOARD (a pty whose other end is bash inside the board).
# Usage: board.sh start|stop   ("run" is the board's init, started by "start")
D=/tmp/board
case $1 in
start)
  "$0" stop
  mkdir -p $D
  [ -f $D/hostkey ] || ssh-keygen -q -t ed25519 -N '' -f $D/hostkey
  (umask 077; sed 's/^root:[^:]*:/root::/' /etc/shadow >$D/shadow)
  printf '%s\n' "ListenAddress 10.70.0.2:22" "HostKey $D/hostkey" "PidFile $D/sshd.pid" \
    "PermitRootLogin yes" "PermitEmptyPasswords yes" "PasswordAuthentication yes" "UsePAM no" \
    "Subsystem sftp /usr/lib/openssh/sftp-server" >$D/sshd_config
  ip netns add board
  ip link add board0 type veth peer name eth0 netns board
  ip addr add 10.70.0.1/24 brd + dev board0 && ip link set board0 up
  ip -n board addr add 10.70.0.2/24 brd + dev eth0 && ip -n board link set eth0 up && ip -n board link set lo up
  setsid ip netns exec board "$(readlink -f "$0")" run </dev/null >$D/board.log 2>&1 &
  for i in $(seq 100); do [ -e $D/sshd.pid ] && [ -e /dev/ttyBOARD ] && exit 0; sleep 0.05; done
  echo "board did not come up, see $D/board.log" >&2; exit 1 ;;
run)  # inside the netns; "ip netns exec" already gave a private mount namespace
  [ "$(ip netns identify)" = board ] || exit 1   # never mount over the host's folders
  set -e
  mount -t tmpfs board /sys/class
  for r in /sys/class/remoteproc/remoteproc{0,1}; do mkdir -p $r; echo offline >$r/state; : >$r/firmware; done
  for m in /lib/firmware /usr/local /run; do mount -t tmpfs board $m; done
  mkdir /run/sshd
  mount --bind $D/shadow /etc/shadow
  /usr/sbin/sshd -f $D/sshd_config
  cd /root; while :; do socat PTY,link=/dev/ttyBOARD,raw,echo=0 EXEC:"bash -i",pty,setsid,ctty,stderr; done &
  set +e
  while :; do   # remoteproc emulation
    for r in /sys/class/remoteproc/*; do
      case $(<$r/state) in
        start) [ -f "/lib/firmware/$(<$r/firmware)" ] && echo running >$r/state ;;
        stop) echo offline >$r/state ;;
      esac
    done; sleep 0.2
  done ;;
stop)
  for s in TERM KILL; do p=$(ip netns pids board 2>/dev/null); [ -n "$p" ] && { kill -$s $p 2>/dev/null; sleep 0.3; }; done
  ip netns del board 2>/dev/null; ip link del board0 2>/dev/null
  rm -f $D/sshd.pid /dev/ttyBOARD; true ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
