/*
 * Adds affine points on the P-256 curve y² = x³ + ax + b over the prime field, and wraps the same
 * parameters in a JCA ECParameterSpec so public keys can be built from raw coordinates. add takes
 * a nullable first point, so a caller can start from null, the point at infinity, and fold points
 * into it one at a time.
 */
package app.lantetia

import java.math.BigInteger
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.EllipticCurve

// An affine point; null stands for the point at infinity.
data class CurvePoint(val x: BigInteger, val y: BigInteger)

// The secp256r1 (P-256) domain parameters and affine point addition.
object P256Curve {
    val TWO: BigInteger = BigInteger.TWO
    val THREE: BigInteger = BigInteger.valueOf(3)
    val PRIME = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    val CURVE_A: BigInteger = PRIME.subtract(THREE)
    val CURVE_B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    val ORDER = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)
    val GENERATOR = CurvePoint(
        BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16),
        BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16),
    )
    val SPEC = ECParameterSpec(
        EllipticCurve(ECFieldFp(PRIME), CURVE_A, CURVE_B),
        ECPoint(GENERATOR.x, GENERATOR.y),
        ORDER,
        1,
    )

    // Doubles when the points are equal; P + (-P) and doubling a point with y = 0 give null.
    fun add(first: CurvePoint?, second: CurvePoint): CurvePoint? {
        // Infinity plus P is P. Because second is non-null, infinity can only enter as first.
        if (first == null) return second
        val slope = if (first == second) {
            // A point with y = 0 is its own negative, and 2y would have no inverse mod PRIME.
            if (first.y.signum() == 0) return null
            THREE.multiply(first.x.pow(2)).add(CURVE_A)
                .multiply(TWO.multiply(first.y).modInverse(PRIME))
        } else {
            // The same x with different points means second is -first, and their sum is infinity.
            if (first.x == second.x) return null
            second.y.subtract(first.y)
                .multiply(second.x.subtract(first.x).modInverse(PRIME))
        }.mod(PRIME)
        // These are the chord-and-tangent formulas x3 = slope² − x1 − x2 and y3 = slope·(x1 − x3)
        // − y1. Each is reduced mod PRIME, so the coordinates stay in [0, PRIME).
        val x = slope.pow(2).subtract(first.x).subtract(second.x).mod(PRIME)
        val y = slope.multiply(first.x.subtract(x)).subtract(first.y).mod(PRIME)
        return CurvePoint(x, y)
    }
}
