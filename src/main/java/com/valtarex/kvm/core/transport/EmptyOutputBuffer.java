package com.valtarex.kvm.core.transport;

// The buffer a session has before it connects.
public class EmptyOutputBuffer extends OutputBuffer {
}
