package com.valtarex.kvm.client;

// A KVM session as the plug-in hands it out.
public interface KVMSession {
}
