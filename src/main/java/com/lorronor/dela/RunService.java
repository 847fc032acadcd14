package com.lorronor.dela;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Sequence;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public interface RunService {
    Map<String, Object> getRunContext();

    StateService getStateService();
    ModelService getModelService();

    void start();
    void stop();

    Sequence start(List<? extends Activator> begins, Map<String, Object> runData, Map<String, Object> runContext);
    Sequence start(Starter starter, Map<String, Object> runData, Map<String, Object> runContext);
    Wait[] proceed(String waitId, Map<String, Object> result, Map<String, Object> runContext);

    Wait getWait(String waitId, Map<String, Object> runContext);
    Iterable<Wait> getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean deleted, Map<String, Object> runContext);
    Wait[] getWaits(String category, String stepHandler, Object sorterFrom, Object sorterTo, String[] tags, Boolean deleted, int offset, int limit, Map<String, Object> runContext);

    Iterable<Sequence> getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean finished, boolean active, boolean delete, Boolean sortAscending, Map<String, Object> runContext);
    Sequence[] getSequences(String definitionCode, Instant startFrom, Instant startTo, Instant finishFrom, Instant finishTo, Object status, boolean finished, boolean active, boolean delete, Boolean sortAscending, int offset, int limit, Map<String, Object> runContext);

    Iterable<Step> getSteps(Sequence sequence, String definitionCode, Item item, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean current, boolean forked, boolean paralleled, boolean repeated, Map<String, Object> runContext);
    Step[] getSteps(Sequence sequence, String definitionCode, Item item, Instant stepFrom, Instant stepTo, Instant leaveFrom, Instant leaveTo, Object repeat, boolean current, boolean forked, boolean paralleled, boolean repeated, int offset, int limit, Map<String, Object> runContext);
}
