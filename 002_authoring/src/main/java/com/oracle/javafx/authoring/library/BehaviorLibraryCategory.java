package com.oracle.javafx.authoring.library;

/**
 * A category of behaviors in the library.
 */
public class BehaviorLibraryCategory extends LibraryCategory {
	
}
