// Stand-in for DataFixerUpper's Applicative: combines values inside a type constructor.
package com.mojang.datafixers.kinds;

public interface Applicative<F, Mu extends Applicative.Mu> {
    interface Mu {
    }
}
