/*
 * Pairs a list of packs with a list of categories; as a plain class it compares by identity, not
 * by contents.
 */
package su.lanravio.sleepingsounds.net.response

class GetCategoriesResponse(
    val packs: List<PackResponse>,
    val categories: List<CategoryResponse>
)
