package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogySummary

// Click handler that opens the given genealogy by its id
internal fun GenealogyOpenAction(onOpenGenealogy: (String) -> Unit, genealogy: GenealogySummary): () -> Unit =
    { onOpenGenealogy(genealogy.id) }
