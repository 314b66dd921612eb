package com.selbeza.memory.ui.theme

// The light palette under the upper-case names some screens use; a file of its own, since
// paperInk and PaperInk would both compile to getPaperInk() in one file.
val Paper = paper
val PaperInk = paperInk
val PaperMuted = paperMuted
val PaperSurface = paperSurface
val PaperLine = paperLine
val ReferenceBlue = referenceBlue
val ReferenceBlueSoft = referenceBlueSoft
val ReferenceCoral = referenceCoral
