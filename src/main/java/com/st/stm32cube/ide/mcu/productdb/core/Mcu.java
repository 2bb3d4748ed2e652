/*
 * Holds an MCU's CPU core names and picks out the Cortex-A ones by name prefix.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An MCU with its CPU cores; the cores of each family are in mcu-families.properties
 */
public class Mcu {
	private final List<String> cpus;

	public Mcu(List<String> cpus) {
		this.cpus = cpus;
	}

	public List<String> getCortexACpus() {
		// Returns a new list in the original order, empty when no name starts with the prefix.
		return cpus.stream().filter(cpu -> cpu.startsWith("Cortex-A")).collect(Collectors.toList());
	}
}
