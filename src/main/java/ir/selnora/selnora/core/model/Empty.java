package ir.selnora.selnora.core.model;

/**
 * Body type of the calls whose success answer carries no content (204).
 */
public class Empty {
}
