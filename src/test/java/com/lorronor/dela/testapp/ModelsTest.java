/*
 * Each test builds its own AppServices on a database of its own name and stops it in a finally
 * block, so a failed assertion still frees its ports and services. Models come from straight.bpmn,
 * deployed as they are or edited as text, and versions, stored definitions and starters are
 * checked through the model and state services. The restart test builds two AppServices on the
 * same database name, so the second one reads what the first stored.
 */
package com.lorronor.dela.testapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorronor.dela.StateService;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Deploying, redeploying, undeploying and reloading models; what survives a restart. */
public class ModelsTest {

    private static byte[] _straight() throws IOException {
        // The bytes are read anew on each call, so every deploy gets its own stream.
        return App.class.getResourceAsStream("test/simple/straight.bpmn").readAllBytes();
    }

    @Test
    void redeployMakesANewVersionUnlessTheDefinitionIsTheSame() throws Exception {
        AppServices app = new AppServices("versions");
        try {
            Model first = app.model.deploy("straight", new ByteArrayInputStream(_straight()));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());

            // The same bytes return the same Model and keep version 1.
            assertSame(first, app.model.deploy("straight", new ByteArrayInputStream(_straight())));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());

            // Changing the script text "20 + 1" makes the definition differ; js of 22 below shows
            // version 2 is what runs.
            String changed = new String(_straight(), StandardCharsets.UTF_8).replace("20 + 1", "20 + 2");
            Model second = app.model.deploy("straight", new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)));
            assertNotSame(first, second);
            assertEquals(2, app.state.loadDefinition("straight").getVersion());
            assertEquals(22, app.start("straight").getData().get("js"));

            // After undeploy the model, its starter and its stored definition are all gone.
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
            // "straight:straight" names model and process, and gives the same starter as the model
            // name alone.
            assertSame(app.model.getStarter("straight"), app.model.getStarter("straight:straight"));
            assertNull(app.model.getStarter("nothing"));
            assertNull(app.model.getStarter("straight:nothing"));
        } finally {
            app.stop();
        }
    }

    @Test
    void aModelThatIsNotXmlIsRefusedAndLeavesTheDeployedVersion() {
        AppServices app = new AppServices("broken", "state.ds.maxWait=5000"); // a connection that the pool has not got fails
        try {
            assertThrows(RuntimeException.class,
                    () -> app.model.deploy("broken", new ByteArrayInputStream("<definitions".getBytes(StandardCharsets.UTF_8))));
            // A refused first deploy leaves no model behind.
            assertNull(app.model.get("broken"));

            Model deployed = app.deploy("simple/straight");
            assertThrows(RuntimeException.class,
                    () -> app.model.deploy("straight", new ByteArrayInputStream("<definitions".getBytes(StandardCharsets.UTF_8))));
            // A refused redeploy keeps the deployed model at version 1, still running.
            assertSame(deployed, app.model.get("straight"));
            assertEquals(1, app.state.loadDefinition("straight").getVersion());
            assertEquals(42, app.start("straight").getData().get("mvel"));

            // refused inserts give their connections back to the pool
            StateService.DefinitionState stored = app.state.loadDefinition("straight");
            app.state.commit();
            // Ten refused duplicate inserts; connections kept by them would leave the pool short,
            // and with maxWait 5000 the deploy below would then fail.
            for (int i = 0; i < 10; i++) {
                assertThrows(RuntimeException.class, () -> app.state.createDefinition(stored));
            }
            // This deploy needs a connection from the pool after the ten refusals.
            app.deploy("simple/straightLoop");
        } finally {
            app.stop();
        }
    }

    @Test
    void modelsAndTheGlobalContextSurviveARestart() throws Exception {
        AppServices before = new AppServices("restart");
        before.deploy("simple/straight");
        before.deploy("waits");
        // A global context value is put in to be read back by the second instance.
        before.state.getGlobalContext().put("greeting", "hello");
        before.start("straight");
        // The wait's id is kept so the second instance can proceed it.
        String resume = before.start("waits").getWaits("signal", "resume")[0].getId();
        before.stop();

        AppServices after = new AppServices("restart");
        try {
            // Cycling the state service makes what follows come from the database rather than from
            // memory.
            after.state.deactivate();
            after.state.activate();
            assertEquals("hello", after.state.getGlobalContext().get("greeting"));
            assertNotNull(after.model.get("straight"));
            assertEquals(2, after.state.getDefinitionCount());

            // read back from the database: no status left, no next or fork steps that are not there
            Sequence stored = after.sequences("straight")[0];
            assertEquals(0, stored.getStatus().length);
            // Each history step loaded directly has no fork ids.
            for (Step step : stored.getHistory()) {
                assertEquals(0, after.state.loadStep(step.getId()).getForkIds().length);
            }
            after.state.commit();
            for (Step waiting : after.sequences("waits")[0].getStatus()) {
                assertFalse(Arrays.asList(waiting.getNextSteps()).contains(null), waiting.getId());
            }

            after.exec.stop(); // a stored wait is proceeded all the same
            // The wait from before the restart is proceeded by its stored id, and its sequence
            // ends up with resumed set.
            after.exec.proceed(resume, new HashMap<>(), new HashMap<>());
            assertEquals(true, after.sequences("waits")[0].getData().get("resumed"));
            assertEquals(42, after.start("straight").getData().get("mvel"));
        } finally {
            after.stop();
        }
    }
}
