/*
 * A batch groups mutations under one id, and each mutation names a document key.
 */
package mutation

import model.DocumentKey

class Mutation(@JvmField val key: DocumentKey)

class MutationBatch(@JvmField val batchId: Int, @JvmField val mutations: List<Mutation>)
