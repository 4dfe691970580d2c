package obbedor;

import static org.junit.Assert.assertFalse;

import javax.swing.JCheckBox;

import org.junit.Test;

/** Authorize a job: started with forgetUser, the client does not offer to remember the login. */
public class ForgetUserTest {

    @Test
    public void forgetUserUnchecksAndDisablesRememberLogin() throws Exception {
        PrintServerPeer.startClient("forgetUser");
        JCheckBox remember = PrintServerPeer.find(PrintServerPeer.window(), JCheckBox.class).get(0);
        assertFalse(remember.isSelected() || remember.isEnabled());
    }
}
