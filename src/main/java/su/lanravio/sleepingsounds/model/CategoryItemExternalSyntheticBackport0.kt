package su.lanravio.sleepingsounds.model

/* synthetic */ class `CategoryItem$$ExternalSyntheticBackport0`
