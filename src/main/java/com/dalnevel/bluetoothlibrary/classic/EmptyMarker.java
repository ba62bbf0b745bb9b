/*
 * A class with no members, visible only inside its package.
 */
package com.dalnevel.bluetoothlibrary.classic;

class EmptyMarker {
}
