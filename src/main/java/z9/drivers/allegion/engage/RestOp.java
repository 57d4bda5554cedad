package z9.drivers.allegion.engage;

import z9.obfuscation.Obfuscate;

/**
 * A standard REST method GET/PUT/POST/DELETE
 */
@Obfuscate
public enum RestOp
{
    /**
     * RestMethod.op() uses GET when no op is given.
     */
    GET,
    PUT,
    POST,
    DELETE
}
