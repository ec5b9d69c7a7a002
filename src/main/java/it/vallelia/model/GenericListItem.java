package it.vallelia.model;

/**
 * Minimal contract for list entries that only need a displayable title.
 */
public interface GenericListItem {

    String getTitle();

}
