/*
 * A sequence that is also a wait, keeping its category, handler, tags and sorter from the Domain
 * in a wait-state holder shared between copies. Its constructors mirror those of a waiting single
 * step but also pass the sequence state to RunSequence. When restoring, the given or stored wait
 * state is used; if neither exists, a placeholder marked deleted is built from the domain. save()
 * stores a fresh, undeleted wait before the sequence's own save, and unWait() marks the wait
 * deleted.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService;
import com.lorronor.dela.run.Wait;

import java.util.Map;

public class RunWaitSequence<S> extends RunSequence implements Wait<S> {

    private final StateService.WaitState[] _waitState;

    RunWaitSequence( 
        RunStateService service, 
        String id, 
        Domain activators, 
        Map<String, Object> transactionContext,
        StateService.StepState[] stepStateReady,
        StateService.ParallelState[] parStateReady,
        StateService.SequenceState seqStateReady,
        StateService.WaitState waitStateReady
    ) {
        super( service, id, activators, transactionContext, stepStateReady, parStateReady, seqStateReady );
        // The lookup uses the domain's category and this id, so activators must be non-null even
        // when the superclass could resolve them.
        _waitState = new StateService.WaitState[]{   
            waitStateReady != null ? 
                waitStateReady: 
                _service._state.loadWait(activators.getCategory(), super.getId())
        };
        // The placeholder is marked deleted so that save() never stores it while the getters still
        // work.
        if( _waitState[0] == null ){
            final String cat = activators.getCategory();
            final String handler = activators.getHandler( this);
            final String[] tags = activators.getTags( this);
            final Object sorter = activators.getSorter(this);
            _waitState[0] = new RunWaitState(id, cat, handler, tags, sorter );
            _waitState[0].delete();
        }
    }

    RunWaitSequence( 
        RunStateService service, 
        String id, 
        Domain activators, 
        Map<String, Object> transactionContext,
        StateService.StepState[] stepStateReady,
        StateService.ParallelState[] parStateReady,
        StateService.SequenceState seqStateReady
    ) {
        super( service, id, activators, transactionContext, stepStateReady, parStateReady, seqStateReady );
        // The domain getters run only after the superclass constructor, so the step and sequence
        // state are already loaded.
        final String cat = activators.getCategory();
        final String handler = activators.getHandler( this);
        final String[] tags = activators.getTags( this);
        final Object sorter = activators.getSorter(this);
        _waitState = new StateService.WaitState[]{   
            new RunWaitState(id, cat, handler, tags, sorter )
        };
    }

    RunWaitSequence( RunWaitSequence copied, Map<String, Object> transactionContext ){

        super( copied, transactionContext );
        _waitState = copied._waitState;
    }

    @Override
    public String getCategory() {
        return _waitState[0].getCategory();
    }

    @Override
    public String getHandler() {
        return _waitState[0].getHandler();
    }

    @Override
    public S getSorter() {
        return (S) _waitState[0].getSorter();
    }

    @Override
    public String[] getTags() {
        return _waitState[0].getTags();
    }

    @Override
    void save() {
        synchronized(_waitState){
            // Only an undeleted plain RunWaitState goes to createWait; the returned state replaces
            // it in the shared holder before the sequence state is saved.
            if( _waitState[0].getClass().equals(RunWaitState.class) )
                if( !_waitState[0].isDeleted() )
                    _waitState[0] = _service._state.createWait( _waitState[0] ); 
        }
        super.save();
    }

    void unWait(){
        synchronized(_waitState){
            // Sets the deleted flag under the holder lock, which stops a later save() from storing
            // a plain wait state.
            _waitState[0].delete();
        }
    }
    
}
