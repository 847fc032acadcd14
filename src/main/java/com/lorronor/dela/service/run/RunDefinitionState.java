/*
 * Holds the code, definition bytes, deploy instant and version of one deployed definition, all
 * fixed at construction.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService;

import java.time.Instant;

public class RunDefinitionState implements StateService.DefinitionState {

    private final String _code;
    private final byte[] _definition;
    private final Instant _deployDate;
    private final int _version;

    public RunDefinitionState(String code, byte[] definition, Instant deployDate, int version) {
        _code = code;
        // The byte array is stored and returned by reference, so any change a caller makes to it
        // shows through getDefinition.
        _definition = definition;
        _deployDate = deployDate;
        _version = version;
    }

    @Override
    public String getCode() {
        return _code;
    }

    @Override
    public byte[] getDefinition() {
        return _definition;
    }

    @Override
    public Instant getDeployDate() {
        return _deployDate;
    }

    @Override
    public int getVersion() {
        return _version;
    }
}
