package it.vallelia.model;

/**
 * Contract for a holder of the selected event date range and target-events mask.
 */
public interface HolderCurrentRange {
    RangeEvento getCurrentRangeEvento();
    RangeEvento getCustomRangeEvento();
    int getCurrentTargetEventsMask();
    void updatetCurrentTargetEvents();
    void setCurrentRangeEvento(RangeEvento rangeEvento);
}
