/*
 * Empty marker interface that tags placeholder tree items such as the BorderPane and graphic
 * holders.
 */
package com.oracle.javafx.authoring.panels.layers.item;

public interface HolderItem {
    
}
