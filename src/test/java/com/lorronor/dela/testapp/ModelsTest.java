package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.model.Model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Deploying, redeploying, undeploying and reloading models; what survives a restart. */
public class ModelsTest {

    private static byte[] _straight() throws IOException {
        return App.class.getResourceAsStream("test/simple/straight.bpmn").readAllBytes();
    }

    @Test
    void redeployMakesANewVersionUnlessTheDefinitionIsTheSame() throws Exception {
        AppServices app = new AppServices("versions");
        try {
            Model first = app.model.deploy("straight", new ByteArrayInputStream(_straight()));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());

            assertSame(first, app.model.deploy("straight", new ByteArrayInputStream(_straight())));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());

            String changed = new String(_straight(), StandardCharsets.UTF_8).replace("20 + 1", "20 + 2");
            Model second = app.model.deploy("straight", new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)));
            assertNotSame(first, second);
            assertEquals(2, app.state.loadDefinition("straight").getVersion());
            assertEquals(22, app.start("straight").getData().get("js"));

            assertTrue(app.model.undeploy("straight"));
            assertNull(app.model.get("straight"));
            assertNull(app.model.getStarter("straight"));
            assertEquals(0, app.state.getDefinitionCount());
        } finally {
            app.stop();
        }
    }

    @Test
    void startersAreFoundByModelAndByModelAndProcess() {
        AppServices app = new AppServices("starters");
        try {
            app.deploy("simple/straight");
            assertEquals("straight", app.model.getStarter("straight").getCode());
            assertSame(app.model.getStarter("straight"), app.model.getStarter("straight:straight"));
            assertNull(app.model.getStarter("nothing"));
            assertNull(app.model.getStarter("straight:nothing"));
        } finally {
            app.stop();
        }
    }

    @Test
    void aModelThatIsNotXmlIsRefusedAndLeavesTheDeployedVersion() {
        AppServices app = new AppServices("broken");
        try {
            assertThrows(RuntimeException.class,
                    () -> app.model.deploy("broken", new ByteArrayInputStream("<definitions".getBytes(StandardCharsets.UTF_8))));
            assertNull(app.model.get("broken"));

            Model deployed = app.deploy("simple/straight");
            assertThrows(RuntimeException.class,
                    () -> app.model.deploy("straight", new ByteArrayInputStream("<definitions".getBytes(StandardCharsets.UTF_8))));
            assertSame(deployed, app.model.get("straight"));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());
            assertEquals(42, app.start("straight").getData().get("mvel"));
        } finally {
            app.stop();
        }
    }

    @Test
    void modelsAndTheGlobalContextSurviveARestart() throws Exception {
        AppServices before = new AppServices("restart");
        before.deploy("simple/straight");
        before.state.getGlobalContext().put("greeting", "hello");
        before.stop();

        AppServices after = new AppServices("restart");
        try {
            assertEquals("hello", after.state.getGlobalContext().get("greeting"));
            assertNotNull(after.model.get("straight"));
            assertEquals(1, after.state.getDefinitionCount());
            assertEquals(42, after.start("straight").getData().get("mvel"));
        } finally {
            after.stop();
        }
    }
}
