/*
 * Keeps a global list of logging trees, plus an array snapshot that can be read without taking the
 * lock.
 */
package app.log

import java.util.ArrayList
import java.util.Collections

object Timber {
    @JvmField
    val rootTree = Tree()

    @JvmField
    val trees = ArrayList<Tree>()
    private val localTag = ThreadLocal<String>()

    // Snapshot of the planted trees, replaced on every plant() call
    @Volatile
    @JvmField
    var plantedTrees = arrayOf<Tree>()

    @JvmStatic
    fun plant(vararg treeArray: Tree) {
        // Every tree is checked before any is added, so a rejected call leaves the list unchanged.
        for (tree in treeArray) {
            val tree2 = tree
            if (tree2 == null) {
                throw IllegalArgumentException("trees contained null")
            }
            if (tree2 === rootTree) {
                throw IllegalArgumentException("Cannot plant Timber into itself.")
            }
        }
        synchronized(trees) {
            Collections.addAll(trees, *treeArray)
            // Rebuilt under the lock so readers always get a complete array.
            plantedTrees = trees.toTypedArray()
        }
    }
}
