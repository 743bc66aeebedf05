/*
 * A Module with no behaviour beyond the configuration it inherits.
 */
package com.valtarex.kvm.module;

public class ClipboardModule extends Module {
}
