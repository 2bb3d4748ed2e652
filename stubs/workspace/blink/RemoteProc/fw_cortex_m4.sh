#!/bin/sh
# Starts (start) or stops (stop) the project's firmware on the Cortex-M4 coprocessor, remoteproc0.
rproc=/sys/class/remoteproc/remoteproc0
case $1 in
start)
	for fw in lib/firmware/*.elf; do
		rm -f /lib/firmware/${fw##*/}
		cp $fw /lib/firmware/ && echo -n ${fw##*/} > $rproc/firmware
	done
	echo -n start > $rproc/state ;;
stop)
	echo -n stop > $rproc/state ;;
esac
