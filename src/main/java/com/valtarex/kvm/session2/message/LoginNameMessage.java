/*
 * A message with id 8 carrying a login name, then one or more 32-bit ints from writeValue.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class LoginNameMessage extends Message {
    protected String loginName;
    protected Object value;

    public LoginNameMessage() {
        super(8);
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeUTF(loginName);
        // value must be a Number or an array of Numbers, as writeValue requires.
        writeValue(out, value);
    }
}
