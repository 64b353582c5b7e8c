// Stand-in for DataFixerUpper's Type: a data type description (unused: block entity types are built with null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
