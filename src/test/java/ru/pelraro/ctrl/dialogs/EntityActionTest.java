package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.ui.RequestCode;

/**
 * The request code a mail or thread action dialog answers with is the only thing the list gets
 * back: from it alone the list must tell which action ran and whether on one mail or on a whole
 * thread, and no two actions may share a code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityActionTest {

    /**
     * RequestCode takes one of its codes from the Facebook SDK, which the app sets up at start.
     */
    @Before
    public void setUpFacebookSdk() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("0");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void everyCodeLeadsBackToItsActionAndEntity() {
        for (EntityAction action : EntityAction.values()) {
            for (EntityAction.Entity entity : EntityAction.Entity.values()) {
                RequestCode code = action.getCode(entity);
                assertEquals(action + "/" + entity, action, EntityAction.from(code));
                assertEquals(action + "/" + entity, entity, EntityAction.getEntity(code));
            }
        }
    }

    @Test
    public void otherCodesAreNoEntityAction() {
        assertNull(EntityAction.from(RequestCode.VALIDATE_PIN));
        assertNull(EntityAction.getEntity(RequestCode.VALIDATE_PIN));
    }
}
